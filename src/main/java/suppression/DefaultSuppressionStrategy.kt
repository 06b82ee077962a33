package suppression

/**
 * The [SuppressionStrategy] used when none is asked for.
 */
class DefaultSuppressionStrategy : SuppressionStrategy
