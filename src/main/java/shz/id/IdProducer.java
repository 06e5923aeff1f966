/*
 * Contract pairing production of the next id with decoding an id into a result.
 */
package shz.id;

public interface IdProducer<ID,R> {
    ID next();

    R analyze(ID i);
}
