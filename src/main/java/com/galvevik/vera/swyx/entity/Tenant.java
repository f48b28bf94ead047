package com.galvevik.vera.swyx.entity;

/**
 * Plain holder with no validation; every field starts as null until set.
 */
public class Tenant
{
	private String mDomainName			= null;
	private String mName				= null;
	private String mResellerName		= null;
	/**
	 * Boxed Integer ids let "unset" (null) stay distinct from an id of 0.
	 */
	private Integer mSiteId				= null;
	private Integer mTenantId			= null;


	/**
	 * @return the domainName
	 */
	public String getDomainName()
	{
		return mDomainName;
	}

	/**
	 * @param domainName the domainName to set
	 */
	public void setDomainName(String domainName)
	{
		mDomainName = domainName;
	}
	
	/**
	 * @return the name
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		mName = name;
	}
	
	/**
	 * @return the resellerName
	 */
	public String getResellerName()
	{
		return mResellerName;
	}

	/**
	 * @param resellerName the resellerName to set
	 */
	public void setResellerName(String resellerName)
	{
		mResellerName = resellerName;
	}

	/**
	 * @return the siteId
	 */
	public Integer getSiteId()
	{
		return mSiteId;
	}

	/**
	 * @param siteId the siteId to set
	 */
	public void setSiteId(Integer siteId)
	{
		mSiteId = siteId;
	}

	/**
	 * @return the tenantId
	 */
	public Integer getTenantId()
	{
		return mTenantId;
	}

	/**
	 * @param tenantId the tenantId to set
	 */
	public void setTenantId(Integer tenantId)
	{
		mTenantId = tenantId;
	}
}
