package com.zalsano.general.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ActivitiesDao {
    /** Activities running at [now] open to everyone. */
    @Query("SELECT * FROM activities WHERE startTimestamp <= :now AND endTimestamp >= :now AND memberType = 10 ORDER BY activityType, id")
    fun getActivityByGoodsTimeAndUser(now: Long): List<ActivitiesBean>

    /** Activities running at [now] open to everyone or to members of category [memberCategoryId]. */
    @Query(
        "SELECT * FROM activities WHERE startTimestamp <= :now AND endTimestamp >= :now AND (memberType = 10" +
            " OR (memberType = 20 AND (IFNULL(memberCategoryIds, '') = ''" +
            " OR (',' || memberCategoryIds) LIKE '%,' || :memberCategoryId || ',%'))) ORDER BY activityType, id"
    )
    fun getActivityByGoodsTimeAndMember(memberCategoryId: String, now: Long): List<ActivitiesBean>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveActivities(list: List<ActivitiesBean>)
}
