package cn.norlator.core.provider;

import java.util.Currency;

/** The provider and model an operation runs on, and the currency it is billed in. */
public record ProviderRoute(ProviderId provider, String model, Currency currency) {
}
