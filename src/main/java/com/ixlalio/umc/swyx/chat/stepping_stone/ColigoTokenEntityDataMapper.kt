/*
 * Copies a ColigoTokenDto into a new ColigoToken field by field; the companion transform does the
 * work and the instance call only delegates to it.
 */
package com.ixlalio.umc.swyx.chat.stepping_stone

class ColigoTokenEntityDataMapper
{
    companion object
    {
        fun transform(tokenDto : ColigoTokenDto?) : ColigoToken?
        {
            if (tokenDto != null)
            {
                return ColigoToken().apply {
                    token = tokenDto.accessToken
                    tokenType = tokenDto.tokenType
                    expirationInterval = tokenDto.expiresIn
                }
            }
            // A null DTO gives null, not an empty token.
            return null
        }
    }

    fun call(tokenDto: ColigoTokenDto?): ColigoToken?
    {
        return ColigoTokenEntityDataMapper.transform(tokenDto)
    }

}
