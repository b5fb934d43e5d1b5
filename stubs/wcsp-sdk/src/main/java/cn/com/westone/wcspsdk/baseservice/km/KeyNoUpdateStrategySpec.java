/*
 * Stand-in for the WCSP platform SDK's "never rotate" key strategy.
 */
package cn.com.westone.wcspsdk.baseservice.km;

public class KeyNoUpdateStrategySpec {

    public static class Builder {
        public KeyNoUpdateStrategySpec build() {
            return new KeyNoUpdateStrategySpec();
        }
    }
}
