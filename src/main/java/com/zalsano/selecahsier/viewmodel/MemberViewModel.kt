/*
 * Looks up a member by phone number through the repository on the IO dispatcher and publishes the
 * member to memberQueryData, or null if the lookup fails. Before publishing, the discount settings
 * and goods lists of the member's category are flattened onto the member. The caller's
 * ResultCallback runs in a set order: before() is called first, then after() on success or error()
 * on failure. Separately, loginMemberData holds the member chosen as logged in, until logout
 * clears it.
 */
package com.zalsano.selecahsier.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.kunminx.architecture.ui.callback.UnPeekLiveData
import com.zalsano.general.base.BaseViewModel
import com.zalsano.general.model.Result
import com.zalsano.general.model.request.MemberBeanReq
import com.zalsano.general.model.response.MemberBean
import com.zalsano.general.utils.ResultCallback
import com.zalsano.selecahsier.repository.MemberRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 会员数据
 */
class MemberViewModel : BaseViewModel() {

    /**
     * Null values must be allowed here because a failed query publishes null.
     */
    val memberQueryData: UnPeekLiveData<MemberBean> = UnPeekLiveData.Builder<MemberBean>().setAllowNullValue(true).create()

    val loginMemberData: MutableLiveData<MemberBean> = MutableLiveData<MemberBean>()

    private val memberRepository: MemberRepository by lazy {
        MemberRepository(Dispatchers.IO)
    }

    fun memberQuery(phone: String, callback: ResultCallback) {
        // Runs before the coroutine starts, so it always comes before after() or error().
        callback.before()
        viewModelScope.launch {
            // The launch runs on viewModelScope's main dispatcher, so the LiveData writes below
            // run on the main thread and can use value.
            when (val result = memberRepository.queryMemberByKey(MemberBeanReq(phone = phone))) {
                is Result.Success -> {
                    callback.after()
                    //对折扣类型进行处理
                    result.data.categoryVo?.let {
                        result.data.vipDiscountType = result.data.categoryVo?.discountType
                        result.data.vipDiscountRate = result.data.categoryVo?.discountRate
                        // Keeps only the ids, for example goods with ids 3 and 7 become [3, 7]; a
                        // null goods list gives an empty list.
                        val notJoiningGoodsIds = arrayListOf<Int>()
                        result.data.categoryVo?.noParticipationGoodsList?.forEach { it1 ->
                            notJoiningGoodsIds.add(it1.id)
                        }
                        result.data.categoryVo?.notJoiningGoods = notJoiningGoodsIds

                        val participateGoodsIds = arrayListOf<Int>()
                        result.data.categoryVo?.participationGoodsList?.forEach { it1 ->
                            participateGoodsIds.add(it1.id)
                        }
                        result.data.categoryVo?.participateGoods = participateGoodsIds
                    }
                    // Published only after the category has been flattened, so observers always
                    // see the derived fields.
                    memberQueryData.value = result.data
                }
                is Result.Error -> {
                    memberQueryData.value = null
                    // On failure only error() is called, never after(), and observers receive null
                    // before the callback runs.
                    callback.error(result.exception.code, result.exception.errMsg)
                }
            }
        }
    }

    fun memberLogin(member: MemberBean) {
        // Uses value rather than postValue, so callers must be on the main thread.
        loginMemberData.value = member
    }

    fun logout() {
        loginMemberData.value = null
    }
}
