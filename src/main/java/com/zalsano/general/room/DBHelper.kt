package com.zalsano.general.room

import android.content.Context
import androidx.room.Room

/** Holds the app's Room database. */
object DBHelper {
    private lateinit var db: AppDatabase

    /** Opens database [name]; a later call replaces the earlier instance. */
    fun init(context: Context, name: String) {
        db = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, name)
            .fallbackToDestructiveMigration().build()
    }

    fun getDB(): AppDatabase = db
}
