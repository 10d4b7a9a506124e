/*
 * Callback that derives a value of type T from the current HTTP request.
 */
package com.brivitra.logsystem;

import javax.servlet.http.HttpServletRequest;

/**
 * @Description 请求服务中自定义代理或获取其他数据
 */
public interface GetOtherInfo<T> {

    T getOtherInfo(HttpServletRequest request);

}
