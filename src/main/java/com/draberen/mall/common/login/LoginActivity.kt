/*
 * Common Activity base that all the login entry screens here extend.
 */
package com.draberen.mall.common.login

import android.app.Activity

open class LoginActivity : Activity() {
}
