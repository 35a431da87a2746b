package com.zalsano.selecahsier.repository

import com.google.gson.reflect.TypeToken
import com.zalsano.general.model.response.ActivitiReductBean

/**
 * @description : 指定活动满折详情列表的Gson类型
 */
class ActivityFullDiscountDetailType : TypeToken<List<ActivitiReductBean>>()
