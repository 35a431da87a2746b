/*
 * Binds each CartGoodsBean into an item_goods row: name, barcode, unit price, line total and
 * quantity, plus the product image and a discount badge. Items flagged isWidget get a fractional
 * quantity and no plus or minus buttons, while all other items show a whole number.
 */
package com.zalsano.selecahsier.view.adapter

import android.widget.ImageView
import coil.load
import coil.transform.RoundedCornersTransformation
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.utils.BigDecimalUtil
import com.zalsano.general.utils.Constants
import com.zalsano.selecahsier.R

class CartAdapter : BaseQuickAdapter<CartGoodsBean, BaseViewHolder>(
    R.layout.item_goods
) {

    override fun convert(holder: BaseViewHolder, item: CartGoodsBean) {
        val goodsNum = item.goodsNum
        val retailPrice = item.retailPrice
        val totalPrice = item.totalPrice
        val price =
            BigDecimalUtil.div(
                BigDecimalUtil.sub(
                    BigDecimalUtil.mul(item.retailPrice, BigDecimalUtil.add(goodsNum, item.giveNum)),
                    item.totalPrice ?: 0.0
                ),
                BigDecimalUtil.add(goodsNum, item.giveNum)
            )
        // The quantity shown is goodsNum plus giveNum. isWidget items keep scale 3, and others are
        // cut to an Int. For example, 2 bought and 1 given shows 3.
        val amount = if (item.isWidget) {
            BigDecimalUtil.add(goodsNum, item.giveNum, scale = 3)
        } else {
            BigDecimalUtil.add(goodsNum, item.giveNum).toInt()
        }

        holder.setText(R.id.nameTv, item.goodsName)
            .setVisible(R.id.minusBtn, !item.isWidget)
            .setVisible(R.id.addBtn, !item.isWidget)
            .setText(R.id.barcodeTv, context.resources.getString(R.string.cart_bar_code, item.barCode ?: "无码商品"))
            .setText(R.id.retailPrice, context.resources.getString(R.string.money, Constants.format(retailPrice)))
            .setText(R.id.totalTv, Constants.format(totalPrice ?: 0.0))
            .setText(R.id.amountTv, amount.toString())

        val imageView = holder.getView<ImageView>(R.id.goodsImage)
        // The placeholder and error image are the same, so a missing or failed URL still shows it.
        imageView.load(item.goodsImageUrl) {
            crossfade(true)
            placeholder(R.mipmap.no_image_icon)
            error(R.mipmap.no_image_icon)
            transformations(RoundedCornersTransformation(10f))
        }

        val bargainsIv = holder.getView<ImageView>(R.id.bargainsIv)
        // The badge takes its look from the background drawable's level, which is set here to
        // disType.
        bargainsIv.background.level = item.disType
    }
}
