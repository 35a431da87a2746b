/*
 * Loads the activities valid at the current time, using the member-type query when memberType is
 * given and the user query otherwise. Each activity is then applied to the shared cart list by its
 * activity type. The work runs on the IO dispatcher because it reads the database.
 */
package com.zalsano.selecahsier.repository

import com.blankj.utilcode.util.TimeUtils
import com.zalsano.general.model.request.CartGoodsBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 计算活动类型
 */
suspend fun CartRepository.caluActive(memberType: Int?, goodsList: MutableList<CartGoodsBean>) {
    withContext(Dispatchers.IO) {
        //查询有效的活动
        val activities =
            if (memberType != null) db.activitiesDao()
                .getActivityByGoodsTimeAndMember(memberType.toString(),
                    TimeUtils.getNowMills())
            else db.activitiesDao().getActivityByGoodsTimeAndUser(TimeUtils.getNowMills())
        // No matching activity leaves every cart line as it was.
        if (activities.isNullOrEmpty()) return@withContext
        //按活动类型计算商品的活动优惠
        activities.forEach { activity ->
            when (activity.activityType) {
                // Activities are applied in the order the query returns them, all to the same
                // goodsList. Type codes other than 10, 20, 30 and 40 are skipped.
                10 -> {
                    activitySpecial(activity, goodsList)

                }
                20 -> {
                    activityDiscount(activity, goodsList)

                }
                30 -> {
                    activityFullReduction(activity, goodsList)

                }
                40 -> {
                    activityFullDiscount(activity, goodsList)
                }
            }
        }
    }
}
