package com.zalsano.selecahsier.repository

import com.google.gson.reflect.TypeToken
import com.zalsano.general.model.response.ActivitiReductBean

/**
 * @description : 指定活动满减详情列表的Gson类型
 */
class ActivityFullReductionDetailType : TypeToken<List<ActivitiReductBean>>()
