// Stand-in for the base library's ObjectReader: reads objects one by one until null, then is closed.
package kd.isc.iscb.util.io;

public interface ObjectReader<T> {

    T read();

    void close();
}
