/*
 * Orders ActivitiReductBean entries by ascending maxNum via compareValues. Equal values compare as
 * 0, so a stable sort keeps their input order.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.response.ActivitiReductBean

/**
 * @description : 指定活动满减按maxNum升序排序
 */
class ActivityFullReductionMaxNumComparator : Comparator<ActivitiReductBean> {
    /**
     * A null maxNum sorts first.
     */
    override fun compare(o1: ActivitiReductBean, o2: ActivitiReductBean): Int {
        return compareValues(o1.maxNum, o2.maxNum)
    }
}
