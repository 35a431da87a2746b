/*
 * Checks the cart's pricing through CartRepository, PayCalculateRepository and CartViewModel. It
 * covers member prices by level type and participation, promotions read from the activities table
 * and how they compete with member prices, given units that stay free, and the goods, spec and
 * refund-code calls. Each test builds cart lines with line(), runs the pricing steps
 * (caluOriginMoney, then caluActive or calculatePrice, or caluMemberMoney alone) and compares each
 * line's total and disType. The pricing calls change the lines in place, which is why results are
 * read back from the same list. Promotions are first saved with MainRepository.saveActivite so
 * that the pricing code finds them in the table.
 */
package com.zalsano.selecahsier

import com.zalsano.general.model.Result
import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.model.response.ActivitiReductBean
import com.zalsano.general.model.response.ActivitiesGoodsBean
import com.zalsano.general.model.response.MemberBean
import com.zalsano.general.model.response.MemberBean.GoodsId
import com.zalsano.general.model.response.MemberBean.MemberDisGoodsBean
import com.zalsano.general.room.ActivitiesBean
import com.zalsano.general.room.DBHelper
import com.zalsano.selecahsier.repository.CartRepository
import com.zalsano.selecahsier.repository.GoodsRepository
import com.zalsano.selecahsier.repository.MainRepository
import com.zalsano.selecahsier.repository.PayCalculateRepository
import com.zalsano.selecahsier.viewmodel.CartViewModel
import com.zalsano.selecahsier.viewmodel.GoodsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The pricing rules through the app's pricing code, and the pricing calls that no screen makes. */
class PricingTest : AppTest() {
    private val cartRepo = CartRepository(Dispatchers.IO)
    private val payRepo = PayCalculateRepository(Dispatchers.IO)

    /**
     * A cart line of one unit by default. Giving a vip or plus price also switches that price on,
     * and category 14 sets isWidget.
     */
    private fun line(id: Int, cat: Int, price: Double, num: Double = 1.0, barCode: String = "B$id", vip: Double? = null,
                     plus: Double? = null, specsId: Int? = null) =
        CartGoodsBean(goodsId = id, classifyId = cat, retailPrice = price, goodsNum = num, barCode = barCode, vipAmount = vip,
            plusAmount = plus, openVipPrice = vip != null, openPlusPrice = plus != null, specsId = specsId, isWidget = cat == 14)

    /** Each line as "total/disType". */
    private fun shown(list: List<CartGoodsBean>) = list.map { "${it.totalPrice}/${it.disType}" }

    /**
     * plusStatus is 10 whenever a plus type is given, and null otherwise.
     */
    private fun member(vo: MemberDisGoodsBean, type: Int? = null, rate: Double? = null, plusType: Int? = null, plusRate: Double? = null) =
        MemberBean(memberCategoryId = vo.id, categoryVo = vo, vipDiscountType = type, vipDiscountRate = rate,
            plusStatus = plusType?.let { 10 }, plusDiscountType = plusType, plusDiscountRate = plusRate)

    @Test
    fun memberPriceByLevelTypeAndParticipation() = runBlocking {
        // In the first case all goods take part except category 14 and goods 7.
        val all = MemberDisGoodsBean(participationType = 10, noCategoryIds = listOf(14), noParticipationGoodsList = listOf(GoodsId(7)),
            notJoiningGoods = mutableListOf(7))
        val cases = listOf(
            member(all, type = 10, rate = 0.5) to listOf("1.0/2", "3.0/2", "5.0/1", "12.8/1"),
            member(MemberDisGoodsBean(participationType = 20, categoryIds = listOf(11), noParticipationGoodsList = listOf(GoodsId(7)),
                notJoiningGoods = mutableListOf(7)), type = 20) to listOf("1.8/2", "6.0/1", "5.0/1", "12.8/1"),
            member(MemberDisGoodsBean(participationType = 30, participateGoods = mutableListOf(8)), type = 30) to
                listOf("2.0/1", "6.0/2", "5.0/1", "12.8/1"),
            member(MemberDisGoodsBean(participationType = 10), type = 10, rate = 0.5, plusType = 10, plusRate = 0.6) to
                listOf("1.2/2", "3.6/2", "3.0/2", "7.68/2"),
            member(MemberDisGoodsBean(participationType = 20, categoryIds = listOf(11, 12)), type = 10, rate = 0.5, plusType = 20) to
                listOf("1.5/2", "5.5/2", "5.0/2", "12.8/1"),
        )
        // Builds a fresh list for each case, since caluMemberMoney writes the totals into the
        // lines.
        cases.forEach { (m, expected) ->
            val list = listOf(line(1, 11, 2.0, vip = 1.8, plus = 1.5), line(8, 12, 6.0, vip = 5.5), line(7, 11, 5.0), line(4, 14, 12.8))
            cartRepo.caluMemberMoney(list, m)
            assertEquals(expected, shown(list))
        }
    }

    /**
     * The wide date range keeps every activity current whenever the test runs.
     */
    private fun activity(id: Int, type: Int, part: Int, map: List<ActivitiesGoodsBean>, detail: List<ActivitiReductBean>? = null) =
        ActivitiesBean(id = id, activityType = type, participationType = part, startTime = "2000-01-01 00:00:00",
            endTime = "2099-12-31 23:59:59").apply { activityMapList = map.toMutableList(); detailList = detail?.toMutableList<ActivitiReductBean?>() }

    /** 可乐 ×2, 牛奶, two T恤 specs (100 and 200), 矿泉水 ×3, 苹果 1.5 kg. */
    private fun cart() = listOf(line(2, 11, 3.5, 2.0, "6901234500028"), line(8, 12, 6.0, barCode = "6901234500110"),
        line(3, 13, 100.0, specsId = 31), line(3, 13, 200.0, specsId = 32), line(1, 11, 2.0, 3.0, "6901234500011"),
        line(4, 14, 12.8, 1.5))

    @Test
    fun promotionsFromTheActivitiesTable() = runBlocking {
        // Activity 1 is a special price on the cola barcode and 2 a 0.8 rate on category 12.
        // Activity 3 is a 0.95 special on category 14 with member-only settings. Activity 4 takes
        // 10 off at 100 and 25 off at 300 on category 13, and 5 is a 0.9 rate at the 3.0 tier on
        // the water barcode.
        MainRepository(Dispatchers.IO).saveActivite(mutableListOf(
            activity(1, 10, 30, listOf(ActivitiesGoodsBean("6901234500028", "可乐", 2.99))),
            activity(2, 20, 20, listOf(ActivitiesGoodsBean("12", "乳品", 0.8))),
            activity(3, 20, 10, listOf(ActivitiesGoodsBean("14", "生鲜"))).apply {
                special = "0.95"; noParticipationType = 20; memberType = 20; memberCategoryIds = "9,"
            },
            activity(4, 30, 20, listOf(ActivitiesGoodsBean("13", "服装")), listOf(ActivitiReductBean(100.0, 10.0), ActivitiReductBean(300.0, 25.0))),
            activity(5, 40, 30, listOf(ActivitiesGoodsBean("6901234500011", "矿泉水")), listOf(ActivitiReductBean(3.0, 0.9))),
        ))
        // Without a member: each promotion wins; the full reduction's last line takes the remainder.
        val plain = cart()
        cartRepo.caluOriginMoney(plain)
        cartRepo.caluActive(plain, null)
        // Cola 2 × 2.99 = 5.98 and milk 6.00 × 0.8 = 4.8. The T-shirts' 300 reaches the 25 tier
        // and share it as 8.33 and 16.67, the last line taking what is left. Water is 6.00 × 0.9 =
        // 5.4, and the 19.20 of apples keeps its price without a member.
        assertEquals(listOf("5.98/3", "4.8/3", "91.67/3", "183.33/3", "5.4/3", "19.2/1"), shown(plain))
        // The original total is 338.20 and the priced total 310.38, so the discount is 27.82.
        assertEquals(Result.Success(Triple(9, 27.82, 310.38)), cartRepo.calculationMoney(plain))
        // Member at 0.85: where the member price is as cheap or cheaper the promotion is dropped.
        val vip = cart()
        cartRepo.caluOriginMoney(vip)
        payRepo.calculatePrice(vip, member(MemberDisGoodsBean(id = 1, discountType = 10, discountRate = 0.85, participationType = 10)))
        // The member rate wins where 0.85 is as cheap or cheaper: cola 5.95 against 5.98, T-shirts
        // 85 and 170, water 5.1 and apples 16.32. Milk keeps the promotion's 4.8 against 5.1.
        assertEquals(listOf("5.95/2", "4.8/3", "85.0/2", "170.0/2", "5.1/2", "16.32/2"), shown(vip))
        // Predicted with the saved member role: member price, plus the activity open to that member category only.
        val predicted = listOf(line(30, 11, 2.0, vip = 1.8), line(31, 14, 10.0), line(32, 15, 10.0))
        cartRepo.caluOriginMoney(predicted)
        payRepo.calPredictDisAmount(predicted)
        // With no saved member role, every line keeps its price.
        assertEquals(listOf("2.0/1", "10.0/1", "10.0/1"), shown(predicted))
        // Member category 9 is the one activity 3 lists in memberCategoryIds.
        kv.encode("memberRole", MemberDisGoodsBean(id = 9, discountType = 20, participationType = 20, categoryIds = listOf(11)))
        payRepo.calPredictDisAmount(predicted)
        // Goods 30 in category 11 takes its vip price 1.8, and goods 32 gets 10 × 0.95 = 9.5 from
        // activity 3. Goods 31, in the activity's listed category 14, keeps 10.0.
        assertEquals(listOf("1.8/2", "10.0/1", "9.5/3"), shown(predicted))
    }

    @Test
    fun givenUnitsAreFreeInEveryTotal() = runBlocking {
        MainRepository(Dispatchers.IO).saveActivite(mutableListOf(
            activity(1, 30, 20, listOf(ActivitiesGoodsBean("15", "礼品")), listOf(ActivitiReductBean(10.0, 2.0))),
            activity(2, 40, 20, listOf(ActivitiesGoodsBean("16", "赠品")), listOf(ActivitiReductBean(2.0, 0.9))),
        ))
        // Two sold and one given at 10 each: full reduction, full discount, no promotion.
        fun gift(id: Int, cat: Int) = line(id, cat, 10.0, 2.0).apply { giveNum = 1.0 }
        // The view model prices its own mCartList.
        val vm = CartViewModel().apply { mCartList = mutableListOf(gift(40, 15), gift(41, 16), gift(42, 17)) }
        vm.calTotal(null)
        // The wait ends once the unit count in the result is no longer 0.
        waitUntil { vm.calculationEndResult.value.first != 0 }
        // Each 20.0 covers only the two sold units: 20 - 2 = 18 by the reduction, 20 × 0.9 = 18 by
        // the discount, and category 17 has no promotion.
        assertEquals(listOf("18.0/3", "18.0/3", "20.0/1"), shown(vm.mCartList))
        // Nine units in all, the three given ones included, with 4.0 off and 18 + 18 + 20 = 56 to
        // pay.
        assertEquals(Triple(9, 4.0, 56.0), vm.calculationEndResult.value)
        val plain = listOf(gift(42, 17))
        cartRepo.caluOriginMoney(plain)
        val vip = listOf(gift(42, 17))
        cartRepo.caluMemberMoney(vip, member(MemberDisGoodsBean(participationType = 10), type = 10, rate = 0.9))
        // The given unit stays free at the original price and under a 0.9 member rate, where 20 ×
        // 0.9 = 18.
        assertEquals(listOf("20.0/1", "18.0/2"), shown(plain + vip))
    }

    @Test
    fun aLineAnEarlierPromotionTookKeepsIt() = runBlocking {
        MainRepository(Dispatchers.IO).saveActivite(mutableListOf(
            activity(1, 10, 30, listOf(ActivitiesGoodsBean("6901234500028", "可乐", 2.99))),
            activity(2, 10, 30, listOf(ActivitiesGoodsBean("6901234500110", "牛奶", 5.0))),
            activity(3, 30, 20, listOf(ActivitiesGoodsBean("11", "饮料")), listOf(ActivitiReductBean(3.0, 1.0))),
            activity(4, 40, 20, listOf(ActivitiesGoodsBean("12", "乳品")), listOf(ActivitiReductBean(1.0, 0.5))),
        ))
        // The same goods by a barcode with a special price and by another barcode.
        val list = listOf(line(2, 11, 3.5, barCode = "6901234500028"), line(2, 11, 3.5, barCode = "6901234500035"),
            line(8, 12, 6.0, barCode = "6901234500110"), line(8, 12, 6.0, barCode = "M2"))
        cartRepo.caluOriginMoney(list)
        cartRepo.caluActive(list, null)
        // The special-price cola keeps activity 1's 2.99, and the other cola barcode gets the
        // category-11 reduction, 3.5 - 1 = 2.5. Milk at its barcode keeps 5.0, and the other milk
        // barcode gets 6.0 × 0.5 = 3.0.
        assertEquals(listOf("2.99/3", "2.5/3", "5.0/3", "3.0/3"), shown(list))
        assertEquals(listOf(1, 3, 2, 4), list.map { it.originActivityId })
    }

    @Test
    fun goodsByIdSpecNamesAndRefundCode() {
        login()
        val goods = GoodsRepository(Dispatchers.IO)
        // Loads goods 2 and 3 by id in the background; the wait ends when barcode 6901234500042
        // finds the cola.
        GoodsViewModel().getGoodsById(listOf("2", "3"))
        waitUntil { runBlocking { goods.getGoodsByKey("6901234500042").map { it.goodsName } == listOf("可乐") } }
        runBlocking {
            assertEquals("T恤", goods.getSpecGoodsByKey("6901234500073")?.goodsName)
        }
        val names = runBlocking(Dispatchers.IO) {
            // getSpec fills the spec table, which is then read back in id order.
            goods.getSpec()
            DBHelper.getDB().query("SELECT name FROM spec ORDER BY id", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        }
        assertEquals(listOf("颜色", "尺码"), names)
        // Deleting goods 2 removes the row behind the cola barcode, which the wait then checks.
        GoodsViewModel().deleteGoods(listOf(2))
        waitUntil { runBlocking { goods.getGoodsByKey("6901234500028").isEmpty() } }
        runBlocking {
            // Only 888888 passes the refund-code check here.
            assertEquals(Result.Success(true), cartRepo.verifyRefundCode("888888"))
            assertEquals(Result.Success(false), cartRepo.verifyRefundCode("123456"))
        }
    }
}
