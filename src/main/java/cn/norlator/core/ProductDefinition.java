package cn.norlator.core;

/** What the storage layer needs to know about a product: its SQLite file name under the product root. */
public record ProductDefinition(String databaseFileName) {
}
