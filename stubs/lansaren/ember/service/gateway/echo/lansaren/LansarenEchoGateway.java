// Stand-in for the gateway framework: FIX gateway that fills each order at once at its limit price and confirms each cancel and replace.
package lansaren.ember.service.gateway.echo.lansaren;

import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.efix.message.Message;
import lansaren.efix.message.builder.MessageBuilder;
import lansaren.ember.service.gateway.echo.EchoGateway;
import lansaren.ember.service.gateway.trade.TradeGatewayContext;
import lansaren.ember.service.gateway.trade.lansaren.FixTradeGateway;

class LansarenEchoGateway extends FixTradeGateway implements EchoGateway {

    private long nextExecId = 1;

    LansarenEchoGateway(TradeGatewayContext context, String senderCompId, String host, IdleStrategy transportIdleStrategy) {
        super(context, senderCompId, host, transportIdleStrategy);
    }

    @Override
    protected void onAppMessage(long sessionId, String msgType, Message message) {
        switch (msgType) {
            case "D":
                String quantity = required(message, 38);
                String price = message.hasTag(44) ? message.getString(44) : "0";
                report(message, required(message, 11), '0', '0').addString(151, quantity).addInt(14, 0);
                send(sessionId);
                report(message, message.getString(11), 'F', '2').addString(151, "0").addString(14, quantity)
                    .addString(31, price).addString(32, quantity).addString(6, price);
                send(sessionId);
                break;
            case "F":
                report(message, required(message, 41), '4', '4').addString(41, message.getString(41)).addInt(151, 0).addInt(14, 0);
                send(sessionId);
                break;
            case "G":
                report(message, required(message, 11), '5', '0').addString(41, required(message, 41))
                    .addString(151, required(message, 38)).addInt(14, 0);
                send(sessionId);
                break;
            default:
                super.onAppMessage(sessionId, msgType, message);
        }
    }

    private MessageBuilder report(Message message, String orderId, char execType, char ordStatus) {
        MessageBuilder builder = startMessage("8").addString(37, orderId).addString(11, required(message, 11))
            .startField(17).appendString("E").appendLong(nextExecId++).endField()
            .addByte(150, (byte) execType).addByte(39, (byte) ordStatus).addString(54, required(message, 54));
        if (message.hasTag(55))
            builder.addString(55, message.getString(55));
        builder.addTimestamp(60, context.getClock().time());
        return builder;
    }
}
