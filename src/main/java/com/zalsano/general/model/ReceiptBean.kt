/*
 * Holds the receipt setting and implements Parcelable by hand.
 */
package com.zalsano.general.model

import android.os.Parcel
import android.os.Parcelable

/** Receipt setting saved under "receipt": spec 0 = 58 mm paper, else 80 mm. */
data class ReceiptBean(val type: Int, val spec: Int) : Parcelable {
    /**
     * Writes type and then spec; createFromParcel reads them in the same order, so both must
     * change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeInt(spec)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ReceiptBean> {
        override fun createFromParcel(source: Parcel) = ReceiptBean(source.readInt(), source.readInt())
        override fun newArray(size: Int) = arrayOfNulls<ReceiptBean>(size)
    }
}
