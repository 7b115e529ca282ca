/*
 * Maps two store product identifiers, each tied to a marketplace, to enum constants, and fromSku
 * looks a constant up from a sku and marketplace pair.
 */
package com.syverio.android.mobi.utils;

public enum AmazonSku
{
	EF_CLOUD_YEARLY("keenai_01.monthly", "US"),
	EF_CLOUD_MONTHLY("keenai_01.annual", "US"), 
	;

	private final String sku;
	private final String availableMarkpetplace;

	public String getSku()
	{
		return sku;
	}

	public String getAvailableMarketplace()
	{
		return availableMarkpetplace;
	}

	private AmazonSku(final String sku, final String availableMarkpetplace)
	{
		this.sku = sku;
		this.availableMarkpetplace = availableMarkpetplace;
	}

	public static AmazonSku fromSku(final String sku, final String marketplace)
	{
		// EF_CLOUD_MONTHLY is tested before EF_CLOUD_YEARLY. A null marketplace matches either
		// one, while an unknown or null sku or another marketplace gives null; for example
		// ("keenai_01.annual", "US") returns EF_CLOUD_MONTHLY and the same sku with "DE" returns
		// null.
		return EF_CLOUD_MONTHLY.getSku().equals(sku)
				&& (marketplace == null || EF_CLOUD_MONTHLY.getAvailableMarketplace().equals(marketplace))
					? EF_CLOUD_MONTHLY
					: EF_CLOUD_YEARLY.getSku().equals(sku)
							&& (marketplace == null || EF_CLOUD_YEARLY.getAvailableMarketplace().equals(marketplace))
								? EF_CLOUD_YEARLY
								: null;
	}

}
