/*
 * Seeds two fuel fill-ups on a dated trip through Cloud, opens the trip's fuel page and checks
 * mileage, cost per km, totals, average price per litre and each fill's line.
 */
package com.ixvonex.tripmate

import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2000dp")
class FuelTest : AppTest() {
    private fun fill(tripId: String, date: String, paise: Long, ml: Long, km: Long, station: String) {
        // Only active participants share the fill, and the first one pays it, which the rows show
        // as "you paid".
        val ps = liveTrip(tripId).trip!!.active.map { it.id }
        Cloud.saveExpense(tripId, null, Write.expenseData("", "fuel", date, paise, false,
            listOf(Payer(ps[0], paise)), "equal", Money.splitEqual(paise, ps)) +
            mapOf("fuel" to FuelInfo(ml, km, station).toMap()), uid)
    }

    @Test fun fuelShowsMileageAndCostFromTheFillUps() {
        guest("Asha")
        val id = trip("Goa", listOf("Ravi"), start = "2025-03-01", end = "2025-03-04")
        fill(id, "2025-03-01", 250000, 25000, 10000, "HP Panaji")
        fill(id, "2025-03-03", 210000, 20000, 10400, "IOC Mapusa")
        tapIcon("Open Goa")
        tap("Fill-ups, mileage and cost per km")
        // 400 km on the 25 L bought before the last fill, which cost ₹2,500.
        see("16.0 km/L")
        see("₹6.25/km")
        see("₹4,600")
        see("45.0 L")
        see("400 km")
        // ₹4,600 spent over 45.0 L gives ₹102.22 a litre.
        see("₹102.22")
        see("HP Panaji · 25.0 L × ₹100.00 · you paid")
        see("IOC Mapusa · 20.0 L × ₹105.00 · you paid")
        see("Odometer 10,400 km · ", substring = true)
    }
}
