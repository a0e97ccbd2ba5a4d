package com.elravo.kingdom;

public class Consts
{
	// The store the build is made for; each build picks its own.
	public enum NamespaceType
	{
		NAMESPACE_REGULAR,
		NAMESPACE_TMARKET,
		NAMESPACE_AMAZON
	}

	// This build is the regular one.
	public static final NamespaceType namespaceType = NamespaceType.NAMESPACE_REGULAR;

	// The states of a purchase. PurchaseDatabase stores them by ordinal, so the order stays.
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED
	}
}
