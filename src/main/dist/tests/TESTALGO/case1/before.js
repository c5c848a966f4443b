params.marketDataSubscription = "select * from bbo";
