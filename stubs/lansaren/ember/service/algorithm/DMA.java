// Stand-in for the server's algorithm framework: marks a factory whose algorithm is a direct market access destination.
package lansaren.ember.service.algorithm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DMA {
}
