/*
 * Fuel types; ANY is the default fuel of a BrandContext.
 */
package com.talvitia.desktop.diagnostics

enum class FuelType { ANY, PETROL, DIESEL }
