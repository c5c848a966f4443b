/*
 * Reuses IdleStrategyFactory unchanged under this package's definition type name.
 */
package lansaren.ember.definition;

import lansaren.anvil.util.concurrent.strategy.IdleStrategyFactory;

public class IdleStrategyDef extends IdleStrategyFactory {

}
