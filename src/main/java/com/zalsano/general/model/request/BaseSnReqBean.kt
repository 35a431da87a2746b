package com.zalsano.general.model.request

import com.zalsano.general.utils.Constants

/** Body carrying the device number. */
class BaseSnReqBean(var sn: String? = Constants.deviceUniqueId, var downloadFlag: Boolean = false)
