package suppression

/**
 * How an exception that was thrown while another one was being handled is kept with it.
 */
interface SuppressionStrategy
