/*
 * Keeps the local goods table in sync with the server and turns a scanned code into a cart line
 * for the cashier screen. A scan is looked up in three stages: plain goods matching the key, then
 * spec variants by barcode, then weighed goods whose code carries the amount. Each stage posts to
 * one of the LiveData fields, or to the ResultCallback for unsellable goods. A full catalogue sync
 * goes from getGoodsFile to downloadGoodsFile, which replaces the table and reports through
 * downloadFinish. getGoodsById and deleteGoods patch single rows, and the JSON that getGoodsById
 * writes into specGoodsList is what the scan path parses later.
 */
package com.zalsano.selecahsier.viewmodel

import android.os.Environment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.kunminx.architecture.ui.callback.UnPeekLiveData
import com.zalsano.general.base.BaseViewModel
import com.zalsano.general.contro.GoodsContro
import com.zalsano.general.enums.GoodsStatus
import com.zalsano.general.enums.SpecType
import com.zalsano.general.model.Result
import com.zalsano.general.model.request.BaseSnReqBean
import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.model.request.GoodsReq
import com.zalsano.general.model.response.SpecGoodsBean
import com.zalsano.general.net.download.ProgressResponseListener
import com.zalsano.general.room.DBHelper
import com.zalsano.general.room.GoodsBean
import com.zalsano.general.room.GoodsCategoryBean
import com.zalsano.general.utils.BigDecimalUtil
import com.zalsano.general.utils.Logger
import com.zalsano.general.utils.RegexUtil
import com.zalsano.general.utils.ResultCallback
import com.zalsano.selecahsier.net.RequestManager
import com.zalsano.selecahsier.repository.GoodsRepository
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Besides the observable fields, the only state held is the repository, so every method reads
 * straight from the repository or the database each time.
 */
class GoodsViewModel: BaseViewModel(), GoodsContro {
    private var currCateId: Int? = null

    /**
     * The repository is built on first use and is handed Dispatchers.IO.
     */
    private val goodsRepository by lazy { GoodsRepository(Dispatchers.IO) }

    /**
     *  商品分类
     */
    val goodsCateData = MutableLiveData<List<GoodsCategoryBean>>()
    /**
     *  商品列表
     */
    val goodsListData = MutableLiveData<List<GoodsBean>>()
    /**
     *  扫描后的商品信息
     */
    val searchGoodsData = UnPeekLiveData<CartGoodsBean>()
    /**
     *  扫描后的多个商品信息
     */
    val searchGoodsListData = MutableLiveData<List<GoodsBean>>()
    /**
     *  标记商品文件下载的状态
     */
    val downloadFinish = MutableSharedFlow<String>(replay = 1)
    /**
     * 扫描后未查询到商品
     */
    val noSearchGoodsData = UnPeekLiveData<Pair<String,Boolean>>()


    /**
     * 扫描根据条码查询商品
     */
    fun getGoodsByScan(key: String,callback: ResultCallback){
        // The coroutine runs on viewModelScope, so it stops when the ViewModel is cleared, and the
        // stages below run strictly in order, each only when the one before found nothing.
        viewModelScope.launch {
            val goodsArr = goodsRepository.getGoodsByKey(key)
            // More than one match is posted as a list for the cashier to pick from, and no status
            // check is applied to that list.
            if (goodsArr.size > 1) {
                searchGoodsListData.value = goodsArr
                return@launch
            }
            if (goodsArr.size == 1) {
                val bean = goodsArr[0]
                // A single match that is stopped or eliminated goes only to callback.error with
                // code 1006, and no LiveData is touched.
                if (bean.status == GoodsStatus.HALT_SALES.id){
                    callback.error(1006,"此商品已停售")
                    return@launch
                }else if (bean.status == GoodsStatus.OUT.id){
                    callback.error(1006,"此商品已淘汰")
                    return@launch
                }
                // Goods with specs or sold by weight need a further choice, so they go to the list
                // even when only one row matched.
                if (bean.openSpecs || bean.pricingMethod == SpecType.WIDGET.id) {
                    searchGoodsListData.value = goodsArr
                } else {
                    // A single plain match becomes a cart line with quantity 1.0; a null
                    // lowestPrice becomes 0.0 and a null unitName becomes "".
                    val cartGoodsBean = CartGoodsBean(
                        goodsId = bean.id,
                        goodsName = bean.goodsName,
                        retailPrice = bean.retailPrice,
                        vipAmount = bean.vipPrice,
                        plusAmount = bean.plusVipPrice,
                        inventoryNum = bean.inventoryNum,
                        goodsImageUrl = bean.goodsImageUrl,
                        lowestPrice = bean.lowestPrice ?: 0.0,
                        openPlusPrice = bean.openPlusPrice,
                        openVipPrice = bean.openVipPrice,
                        barCode = bean.barCode,
                        classifyId = bean.goodsCategoryId,
                        purchasePrice = bean.purchasePrice,
                        goodsNum = 1.0,
                        bargaining = bean.bargaining,
                        isWidget = false,
                        unitName = bean.unitName ?: ""
                    )
                    searchGoodsData.value = cartGoodsBean
                }
            } else {
                // The spec stage runs only when no plain goods matched the key at all.
                val goodsSpecBean = goodsRepository.getSpecGoodsByKey(key)
                if (goodsSpecBean != null) {
                    // specGoodsList holds JSON text, written by getGoodsById, and it is decoded
                    // here into the list of spec variants.
                    goodsSpecBean.asGoodsSpecsMapList = Moshi.Builder()
                        .build().adapter<List<SpecGoodsBean>>(Types.newParameterizedType(MutableList::class.java, SpecGoodsBean::class.java))
                        .fromJson(goodsSpecBean.specGoodsList)
                    // Each variant whose specsBarCode equals the key is posted; goodsName "Tea"
                    // with specsNameList "Large" gives the name "Tea(Large)", and openVipPrice is
                    // true only when vipPrice is above zero.
                    goodsSpecBean.asGoodsSpecsMapList?.forEach { specGoods ->
                        if (specGoods.specsBarCode == key) {
                            val nameStr = "${goodsSpecBean.goodsName}(${specGoods.specsNameList})"
                            val cartGoods = CartGoodsBean(
                                goodsId = specGoods.goodsId,
                                goodsName = nameStr,
                                retailPrice = specGoods.retailPrice,
                                vipAmount = specGoods.vipPrice,
                                plusAmount = specGoods.plusVipPrice,
                                inventoryNum = specGoods.inventoryNum,
                                goodsImageUrl = specGoods.specsImageUrl,
                                lowestPrice = specGoods.lowestPrice,
                                barCode = specGoods.specsBarCode,
                                classifyId = goodsSpecBean.goodsCategoryId,
                                openVipPrice = specGoods.vipPrice>0,
                                isWidget = false,
                                purchasePrice = goodsSpecBean.purchasePrice,
                                specsStr = specGoods.specsNameList,
                                specsId = specGoods.specsId
                            )
                            searchGoodsData.value = cartGoods
                        }
                    }
                } else {
                    // 检验商品是否为称重商品
                    if (key.length<13 || key.startsWith("69")) {
                        noSearchGoodsData.postValue(Pair(key,true))
                        return@launch
                    }
                    // The code length was checked above, so the substring below cannot go past the
                    // end of the key.
                    val widgetGoods = goodsRepository.getWidgetByKey(key)
                    if (widgetGoods != null) {
                        // Characters at index 7 to 11, five in all, hold the amount part of the
                        // code.
                        val weightStr = key.substring(7,12)
                        // The amount is used only when it matches the pattern built by
                        // RegexUtil.pureNum(5u); otherwise the scan is reported as not found.
                        if (Regex(RegexUtil.pureNum(5u)).containsMatchIn(weightStr)) {
                            // For weighed goods the five digits are divided by 1000, so "01250"
                            // gives BigDecimalUtil.div(1250.0, 1000.0, 3) = 1.25; goods priced by
                            // count always get 1.0, and any other pricing method gets 0.0.
                            val stepCount = when (widgetGoods.pricingMethod) {
                                SpecType.NUM.id -> 1.0
                                SpecType.WIDGET.id -> BigDecimalUtil.div(weightStr.toDouble(),1000.0,3)
                                else -> 0.0
                            }
                            val cartGoodsBean = CartGoodsBean(
                                goodsId = widgetGoods.id,
                                goodsName = widgetGoods.goodsName,
                                retailPrice = widgetGoods.retailPrice,
                                vipAmount = widgetGoods.vipPrice,
                                plusAmount = widgetGoods.plusVipPrice,
                                inventoryNum = widgetGoods.inventoryNum,
                                goodsImageUrl = widgetGoods.goodsImageUrl,
                                lowestPrice = widgetGoods.lowestPrice ?: 0.0,
                                openPlusPrice = widgetGoods.openPlusPrice,
                                openVipPrice = widgetGoods.openVipPrice,
                                barCode = widgetGoods.barCode,
                                classifyId = widgetGoods.goodsCategoryId,
                                purchasePrice = widgetGoods.purchasePrice,
                                goodsNum = stepCount,
                                bargaining = widgetGoods.bargaining,
                                isWidget = widgetGoods.pricingMethod == SpecType.WIDGET.id,
                            )
                            searchGoodsData.value = cartGoodsBean
                        } else {
                            noSearchGoodsData.postValue(Pair(key,true))
                        }
                    } else {
                        // No weighed goods match the key, so the scan ends as not found.
                        noSearchGoodsData.postValue(Pair(key,true))
                    }
                }
            }
        }
    }

    /**
     * Asks the server for the catalogue file with downloadFlag set. A URL starts the download; a
     * null URL emits "" at once without a download; an error reaches both the callback and
     * downloadFinish.
     */
    fun getGoodsFile(resultCallback: ResultCallback) {
        viewModelScope.launch {
            val params = BaseSnReqBean()
            params.downloadFlag = true
            when (val goodsUrl = goodsRepository.getGoodsUrl(params)) {
                is Result.Success -> {
                    goodsUrl.data?.let { downloadGoodsFile(it) } ?: downloadFinish.emit("")
                }
                is Result.Error -> {
                    resultCallback.error(
                        goodsUrl.exception.code,
                        goodsUrl.exception.errMsg
                    )
                    downloadFinish.emit(goodsUrl.exception.errMsg)
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher and writes the file as goods.json under the external storage root
     * before the callbacks below run.
     */
    private fun downloadGoodsFile(downloadUrl: String) {
        viewModelScope.launch(Dispatchers.IO) {
            RequestManager.getInstance().downFile(
                downloadUrl,
                Environment.getExternalStorageDirectory().path,
                "goods.json",
                object : ProgressResponseListener {
                    override fun onResponseProgress(
                        readByte: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {
                        // A content length of -1 means the size is unknown; it is only logged and
                        // the download goes on.
                        if (contentLength == -1L) {
                            Logger.e("需要下载的文件异常")
                        }
                    }
                },
                {
                    // The old rows are removed before parsing, so an empty or failed parse leaves
                    // the table empty and emits "暂无商品" instead of "". The time spent parsing and
                    // saving is logged.
                    val start = System.currentTimeMillis()
                    DBHelper.getDB().goodsDao().removeAllGoods()
                    val list = downloadGoods(it)
                    if (list.isEmpty()) {
                        downloadFinish.emit("暂无商品")
                    } else {
                        DBHelper.getDB().goodsDao().saveGoods(list)
                        downloadFinish.emit("")
                    }
                    val end = System.currentTimeMillis()
                    Logger.d("解析使用时长： ${end - start}")
                },
                { msg, _ ->
                    downloadFinish.emit(msg)
                })
        }
    }


    /**
     * Fetches the given ids on the IO dispatcher, fills in derived columns and upserts the
     * returned records. A Result.Error is dropped without any signal to the UI.
     */
    fun getGoodsById(ids: List<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            val params = GoodsReq(
                goodsIdList = ids
            )
            when(val goods = goodsRepository.getGoods(params)) {
                is Result.Success -> {
                    goods.data?.apply {
                        records.forEach {
                            // Every barcode is followed by a comma, so codes "A" and "B" are
                            // stored as "A,B,".
                            val allBarcode = StringBuilder()
                            it.asGoodsBarcodeList?.forEach {  code->
                                allBarcode.append(code.code)
                                allBarcode.append(",")
                            }
                            it.goodsRestBarcode = allBarcode.toString()
                            // Only goods with a non-empty specsStr get their spec list turned back
                            // into the JSON that the scan path decodes.
                            if(!it.specsStr.isNullOrEmpty()){
                                val moshi = Moshi.Builder().build()
                                val type = Types.newParameterizedType(MutableList::class.java,SpecGoodsBean::class.java)
                                it.specGoodsList = moshi.adapter<List<SpecGoodsBean>>(type).toJson(it.asGoodsSpecsMapList)
                            }
                        }
                        // Saved only after every record has its barcode string and spec JSON
                        // filled in.
                        db.goodsDao().saveGoods(records)
                    }
                }
                is Result.Error -> {}
            }
        }
    }

    /**
     * Deletes one row per id in sequence on the IO dispatcher; nothing is reported back when it
     * finishes.
     */
    fun deleteGoods(ids: List<Int>) {
        viewModelScope.launch(Dispatchers.IO) {
            ids.forEach {
                db.goodsDao().deleteGoodsById(it)
            }
        }
    }

}
