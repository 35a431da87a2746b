/*
 * Reads the current cashier from the mKv store through UserContro.currentCashier, running the read
 * on the injected dispatcher.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.contro.UserContro
import com.zalsano.general.repository.BaseRepository
import com.zalsano.general.room.Cashier
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class UserRepository(
    private val dispatcher: CoroutineDispatcher,
) : BaseRepository(), UserContro {

    /**
     * 获取当前收银员信息
     */
    suspend fun getCashierInfo(): Cashier? = withContext(dispatcher) {
        currentCashier(mKv)
    }
}
