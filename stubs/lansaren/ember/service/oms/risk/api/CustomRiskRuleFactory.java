// Stand-in for the order service's risk framework: a plug-in that defines risk limits by name (risk.customLimits, risk.riskLimits).
package lansaren.ember.service.oms.risk.api;

public interface CustomRiskRuleFactory {

    RiskLimitDefinition getLimitDefinition(String limitName);
}
