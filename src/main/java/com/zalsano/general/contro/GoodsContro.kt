package com.zalsano.general.contro

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.zalsano.general.model.response.SpecGoodsBean
import com.zalsano.general.room.GoodsBean
import com.zalsano.general.utils.Logger
import java.io.File

interface GoodsContro {
    /**
     * Parses the downloaded goods file (a JSON array of goods) into rows ready to save, with the
     * extra barcodes joined as "a,b," and the spec list as JSON; empty when the file is missing,
     * empty or unreadable.
     */
    fun downloadGoods(path: String?): MutableList<GoodsBean> {
        val file = path?.let { File(it) }
        if (file == null || !file.isFile) return mutableListOf()
        val list: MutableList<GoodsBean> = try {
            file.bufferedReader().use {
                Gson().fromJson<MutableList<GoodsBean>>(it, object : TypeToken<MutableList<GoodsBean>>() {}.type)
            } ?: return mutableListOf()
        } catch (e: Exception) {
            Logger.e("商品文件解析失败, $e")
            return mutableListOf()
        }
        val specAdapter = Moshi.Builder().build().adapter<List<SpecGoodsBean>>(
            Types.newParameterizedType(MutableList::class.java, SpecGoodsBean::class.java)
        )
        list.forEach { goods ->
            goods.goodsRestBarcode = goods.asGoodsBarcodeList?.joinToString("") { "${it.code}," } ?: ""
            if (!goods.specsStr.isNullOrEmpty()) {
                goods.specGoodsList = specAdapter.toJson(goods.asGoodsSpecsMapList)
            }
        }
        return list
    }
}
