package net.zallanor.config;

/**
 * Parameters of the text overflow check; LoxilyLocalize.checkStringOverflow is a no-op.
 */
@Deprecated
public class CheckOverflowConfig {
}
