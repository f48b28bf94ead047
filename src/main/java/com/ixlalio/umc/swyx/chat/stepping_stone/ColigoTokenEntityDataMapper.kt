package com.ixlalio.umc.swyx.chat.stepping_stone

class ColigoTokenEntityDataMapper
{
    companion object
    {
        // Returns null for a null DTO, so callers must handle a null result; otherwise builds a
        // new ColigoToken each call.
        fun transform(locationDto : ColigoTokenDto?) : ColigoToken?
        {
            if (locationDto != null)
            {
                return ColigoToken().apply {
                    token = locationDto.accessToken
                    tokenType = locationDto.tokenType
                    expirationInterval = locationDto.expiresIn
                }
            }
            return null
        }
    }

    // Instance form of transform, with the same null-in, null-out rule.
    fun call(locationDto: ColigoTokenDto?): ColigoToken?
    {
        return ColigoTokenEntityDataMapper.transform(locationDto)
    }

}
