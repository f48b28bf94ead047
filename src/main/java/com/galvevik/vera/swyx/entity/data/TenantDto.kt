/*
 * Tenant details parsed by Gson: numeric tenant and site ids, a name, a domain name and a reseller
 * name, all private and nullable.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class TenantDto {
    @SerializedName("TenantId")
    private var tenantId: Int? = null

    @SerializedName("SiteId")
    private var siteId: Int? = null

    @SerializedName("Name")
    private var name: String? = null

    @SerializedName("DomainName")
    private var domainName: String? = null

    @SerializedName("ResellerName")
    private var resellerName: String? = null

}
