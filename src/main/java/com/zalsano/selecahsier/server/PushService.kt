/*
 * Subclasses JPush's JCommonService and adds no behaviour.
 */
package com.zalsano.selecahsier.server

import cn.jpush.android.service.JCommonService

class PushService : JCommonService()
