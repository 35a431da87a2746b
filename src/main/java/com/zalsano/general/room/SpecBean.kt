package com.zalsano.general.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A spec name defined on the back office. */
@Entity(tableName = "spec")
data class SpecBean(@PrimaryKey val id: Int = 0, val name: String? = null)
