package com.zalsano.general.room

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.zalsano.general.model.response.ActivitiReductBean
import com.zalsano.general.model.response.ActivitiesGoodsBean

/**
 * A promotion. [activityType] 10 special price, 20 discount, 30 full reduction, 40 full discount;
 * [participationType]/[noParticipationType] 10 all goods, 20 by category, 30 by goods. Who may use
 * it: [memberType] 10 everyone, 20 members only — of the member categories in [memberCategoryIds]
 * ("3,5,"), or of any category when that is empty. The JSON columns are filled from
 * [activityMapList] and [detailList] before saving.
 */
@Entity(tableName = "activities")
data class ActivitiesBean(
    @PrimaryKey var id: Int = 0,
    var activityType: Int = 0,
    var participationType: Int = 10,
    var noParticipationType: Int? = null,
    var special: String? = null,
    var startTime: String? = null,
    var endTime: String? = null,
    var startTimestamp: Long = 0,
    var endTimestamp: Long = 0,
    var memberType: Int = 10,
    var memberCategoryIds: String? = null,
    var participateClassify: String? = null,
    var participateGoods: String? = null,
    var notJoiningClassify: String? = null,
    var notJoiningGoods: String? = null,
    var fullReduceOrDis: String? = null
) {
    @Ignore var activityMapList: MutableList<ActivitiesGoodsBean>? = null
    @Ignore var detailList: MutableList<ActivitiReductBean?>? = null
}
