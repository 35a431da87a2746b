/*
 * A numeric keypad view that builds a digit string in result and reports every change through the
 * text callback. The confirm key reports through the key callback instead. The background colour
 * comes from the keyViewBgColor attribute, defaulting to main_bg_color1. setClickListener must be
 * called first, because key presses are ignored until it has been.
 */
package com.zalsano.selecahsier.weidget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.zalsano.general.utils.Constants
import com.zalsano.selecahsier.R
import com.zalsano.selecahsier.databinding.KeyBoardViewBinding

class KeyBoardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), View.OnClickListener {
    private lateinit var mViewBinding: KeyBoardViewBinding
    private var mCallback: ((String) -> Unit)? = null
    private var mKeyCallback: ((Int) -> Unit)? = null

    /**
     * When true, the next key press first empties result and then applies the key. For example,
     * "12" followed by pressing 5 gives "5". Pressing confirm while this is true leaves the text
     * empty.
     */
    var isClearable = false

    /**
     * Every assignment calls mCallback, including the += assignments in onClick, which also calls
     * mCallback again at its end.
     */
    var result = ""
        set(value) {
            field = value
            mCallback?.invoke(field)
        }

    init {
        mViewBinding = KeyBoardViewBinding.inflate(LayoutInflater.from(context), this, true)
        // The styled attributes are read once here and recycled straight after reading the colour.
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.keyBoard)
        val bgColor = typeArray.getColor(
            R.styleable.keyBoard_keyViewBgColor,
            resources.getColor(R.color.main_bg_color1)
        )
        typeArray.recycle()
        setBgColor(bgColor)
        addListener()
    }

    private fun setBgColor(bgColor: Int) {
        mViewBinding.key1.setBackgroundColor(bgColor)
        mViewBinding.key2.setBackgroundColor(bgColor)
        mViewBinding.key3.setBackgroundColor(bgColor)
        mViewBinding.key4.setBackgroundColor(bgColor)
        mViewBinding.key5.setBackgroundColor(bgColor)
        mViewBinding.key6.setBackgroundColor(bgColor)
        mViewBinding.key7.setBackgroundColor(bgColor)
        mViewBinding.key8.setBackgroundColor(bgColor)
        mViewBinding.key9.setBackgroundColor(bgColor)
        mViewBinding.key0.setBackgroundColor(bgColor)
        mViewBinding.clearBtn.setBackgroundColor(bgColor)
        mViewBinding.keyDel.setBackgroundColor(bgColor)
    }

    private fun addListener() {
        mViewBinding.key1.setOnClickListener(this)
        mViewBinding.key2.setOnClickListener(this)
        mViewBinding.key3.setOnClickListener(this)
        mViewBinding.key4.setOnClickListener(this)
        mViewBinding.key5.setOnClickListener(this)
        mViewBinding.key6.setOnClickListener(this)
        mViewBinding.key7.setOnClickListener(this)
        mViewBinding.key8.setOnClickListener(this)
        mViewBinding.key9.setOnClickListener(this)
        mViewBinding.key0.setOnClickListener(this)
        mViewBinding.keyDel.setOnClickListener(this)
        mViewBinding.clearBtn.setOnClickListener(this)
        mViewBinding.confirmBtn.setOnClickListener(this)
        // Clears result on a long press. Returning false leaves the long press unconsumed, so
        // onClick still runs for keyDel on the emptied text.
        mViewBinding.keyDel.setOnLongClickListener {
            result = ""
            false
        }
    }

    override fun onClick(view: View) {
        // Without a text callback every click is ignored, including confirm. The long-press clear
        // still works.
        if (mCallback == null) return
        if (isClearable) {
            isClearable = false
            result = ""
        }
        when (view.id) {
            R.id.key1 -> {
                result += "1"
            }
            R.id.key2 -> {
                result += "2"
            }
            R.id.key3 -> {
                result += "3"
            }
            R.id.key4 -> {
                result += "4"
            }
            R.id.key5 -> {
                result += "5"
            }
            R.id.key6 -> {
                result += "6"
            }
            R.id.key7 -> {
                result += "7"
            }
            R.id.key8 -> {
                result += "8"
            }
            R.id.key9 -> {
                result += "9"
            }
            R.id.key0 -> {
                result += "0"
            }
            R.id.keyDel -> {
                // Delegates deleting to Constants.removeLast on the current text.
                result = Constants.removeLast(result)
            }
            R.id.clearBtn -> {
                result = ""
            }
            R.id.confirmBtn -> {
                // Passes 0 to the key callback and returns early, so mCallback is not called again
                // for confirm.
                mKeyCallback?.invoke(0)
                return
            }
            else -> {
            }
        }
        mCallback?.invoke(result)
    }


    /**
     * The only place the callbacks are set; both are replaced together.
     */
    fun setClickListener(callback: ((String) -> Unit), keyCallback: ((Int) -> Unit)) {
        mCallback = callback
        mKeyCallback = keyCallback
    }
}
