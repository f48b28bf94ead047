/*
 * Parameter object wrapping a single Period, the year and month pair.
 */
package com.galvevik.vera.grid.portal.model

data class GetUsageParams(val period: Period)
