/*
 * Immutable pair of two values whose equality, hashing and ordering all depend on both values.
 */
package ru.selrotia.baje.util;

import com.google.common.base.Objects;

public class Tuple2<T0, T1> implements Comparable<Tuple2<T0, T1>> {
    private static final long serialVersionUID = 1L;

    private final T0 f0;
    private final T1 f1;

    public Tuple2(T0 f0, T1 f1) {
        this.f0 = f0;
        this.f1 = f1;
    }

    /**
     * Orders by f0, then by f1; both must be Comparable.
     */
    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(Tuple2<T0, T1> other) {
        int byF0 = ((Comparable<T0>) this.f0).compareTo(other.f0);
        return byF0 != 0 ? byF0 : ((Comparable<T1>) this.f1).compareTo(other.f1);
    }

    @Override
    public boolean equals(Object o) {
        if(this == o)
            return true;
        // getClass is compared rather than using instanceof, so a subclass instance never equals a
        // plain Tuple2.
        if(o == null || getClass() != o.getClass())
            return false;

        Tuple2<?, ?> tuple2 = (Tuple2<?, ?>) o;

        return Objects.equal(f0, tuple2.f0) && Objects.equal(f1, tuple2.f1);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal tuples have equal hashes.
        return Objects.hashCode(f0, f1);
    }

    public T0 getF0() {
        return f0;
    }

    public T1 getF1() {
        return f1;
    }
}
