package net.zalriza.app.models

/**
 * Reply codes of the service. networkError and parsingError never come from the server: the client
 * reports them when the call fails or the body cannot be read.
 */
enum class ResponseCode(val code: Int) {
    /**
     * Server codes run from 2000 up, and only 2000 means success.
     */
    success(2000),
    invalidRequest(2001),
    invalidToken(2002),
    internalServerError(2003),
    customError(2004),
    insufficientFunds(2005),
    outdatedVersion(2006),
    internalError(2007),
    networkError(-1),
    parsingError(-2)
}
