/* Stand-in for TTNet retrofit's body converter: a Factory given to a Retrofit. The stand-in
 * services convert bodies themselves (String, TypedInput, byte[], JSON through Gson), so a factory
 * only says the caller wants the service's own conversion. */
package com.bytedance.retrofit2;

public interface Converter<F, T> {
    T convert(F value) throws java.io.IOException;

    abstract class Factory {
    }
}
