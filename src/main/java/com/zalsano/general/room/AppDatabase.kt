/*
 * Room database at schema version 1 over the goods, spec, activities and local order tables,
 * exposing three DAOs.
 */
package com.zalsano.general.room

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [GoodsBean::class, SpecBean::class, ActivitiesBean::class, LocalOrderBean::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun goodsDao(): GoodsDao
    abstract fun activitiesDao(): ActivitiesDao
    abstract fun orderDao(): OrderDao
}
