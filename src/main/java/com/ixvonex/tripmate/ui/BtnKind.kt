/*
 * Lists six button style kinds as constants, without behaviour.
 */
package com.ixvonex.tripmate.ui

enum class BtnKind { PRIMARY, GREEN, GHOST, DANGER, SOFT, CORAL }
