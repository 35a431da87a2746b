/*
 * Request body for looking up a member by phone number.
 */
package com.zalsano.general.model.request

data class MemberBeanReq(val phone: String = "")
