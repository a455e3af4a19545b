package org.evnenex.tyty.cloud189.api

/**
 * session 已过期（errorCode 为 InvalidSessionKey）：调用方刷新 session 后重试一次
 */
class SessionExpiredException(message: String) : Exception(message)
