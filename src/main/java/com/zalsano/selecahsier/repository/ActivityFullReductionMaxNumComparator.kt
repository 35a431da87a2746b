package com.zalsano.selecahsier.repository

import com.zalsano.general.model.response.ActivitiReductBean

/**
 * @description : 指定活动满减按maxNum升序排序
 */
class ActivityFullReductionMaxNumComparator<T> : Comparator<T> {
    /**
     * Elements must be ActivitiReductBean or the cast throws. A null maxNum sorts first.
     */
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as ActivitiReductBean).maxNum, (o2 as ActivitiReductBean).maxNum)
    }
}
