package app.text;

import java.math.BigInteger;

public class ProgressionSieve {
    /** The beginning of the range to sieve. */
    public BigInteger start;

    /** The end of the range to sieve. */
    public BigInteger end;

    /** The step representing the progression. */
    public BigInteger step;
    
    /** The index of the next candidate to return. */
    public int position;

    /** The number of entries in the table of small primes. */
    private static final int maxPrimeForSearch = 3511;

    /** The largest odd number tested while building the table of small primes. */
    private static final int maxValue = 32719;

    /** A sorted table of small odd primes, preceded by 1, used for sieving. */
    public int[] primes = new int[maxPrimeForSearch];
    
    /** Stores whether or not the value is marked as non-prime. */
    public boolean[] marked;

    /**
     * Constructs a new sieve.
     * @param start     the beginning of the range to sieve.
     * @param end       the end of the range to sieve.
     * @param step      the step representing the progression.
     * @exception CryptoException2    on an invalid parameter.
     */
    public ProgressionSieve(BigInteger start,
            BigInteger end, BigInteger step) throws CryptoException2 {
        this.start = start;
        this.end = end;
        this.step = step;
        this.position = 0;
     
        //Build and compile the list of primes
        //Locals
        int Dmax;
        int Dmaxindex;
        int Dcounter;
        int testing;

        Dcounter = 1;
        primes[0] = 1;
        Dmax = 1;
        Dmaxindex = 1;
        for (testing = 3; testing <= maxValue; testing += 2) {
            // Loop through the first values in primes and check if one divides.
            Dcounter = 1;
            while ((Dcounter < Dmax) && ((testing % primes[Dcounter]) != 0)) {
                Dcounter++;
            }
            // If testing made it through all the Dcounters, it is prime
            if (Dcounter == Dmax) {
                primes[Dmaxindex] = testing;
                // Trial-divide by at most the first 54 table entries.
                Dmax = Math.min(54, Dmaxindex);
                Dmaxindex++;
            }
        }
        sieve();
    }

    /**
     * Gets the next value to run the prime check on.
     * @return the next value to run the prime check on.
     */
    public BigInteger nextValue() throws CryptoException2 {
        int position_local = position;
        //Loop through the marked array to find the next value.
        while (position_local < marked.length && marked[position_local]) {
            position_local++;
        }
        // If it ran through the whole set...
        if (position_local == marked.length) {
            // Increase the offset
            start = start.add(step.multiply(BigInteger.valueOf(marked.length)));
            // If the integer is larger than the size...
            if (start.compareTo(end) > 0) {
                return null;
            }
            else {
                //Retart the process
                this.position = 0;
                this.sieve();
                return nextValue();
            }
        }
        // Increase the new position to search from
        this.position = position_local+1;
        // Calculate the value
        BigInteger result = this.start.add(
        this.step.multiply(BigInteger.valueOf(this.position-1)));
        return result;
    }

    /**
     * Sieves the range that was set.
     */
    public void sieve() throws CryptoException2 {
        //Locals
        BigInteger offset;
        
        if (step.equals(BigInteger.ZERO)) {
            throw new CryptoException2(
                    Decoder.xorDecode("", 0, 26, 124));
        }
        BigInteger rangeSize =
            end.subtract(start).divide(step).add(BigInteger.ONE);
        int sz = rangeSize.min(BigInteger.valueOf(32768)).intValue();
        // Initialize as all false because we haven't found any yet.
        this.marked = new boolean[sz >= 32768 ? 32768 : sz];
        // Process all the values for which this applies

        for (int i = 0; i < maxPrimeForSearch; i++) {
            //Calculate the inverse modulus; a prime that divides the step has none and counts as zero
            offset = this.step.gcd(BigInteger.valueOf(primes[i])).equals(BigInteger.ONE) ? this.step.modInverse(BigInteger.valueOf(primes[i])) : BigInteger.ZERO;
            // Skip a zero inverse.
            if (offset.intValue() > 0) {
                // Get an array to be used in the loop
                boolean[] marked_local = marked;
                //Calculate the residue
                int residue = (primes[i] - start.mod(
                BigInteger.valueOf(primes[i])).intValue());
                // Calculate the first point to start at.
                int start_val =
                (residue * offset.intValue()) % primes[i];
                // Don't mark the prime itself if it lies at the first point.
                boolean done =
                (start.bitLength()+31)/32 <= 1 &&
                start.add(step.multiply(BigInteger.valueOf(start_val))).intValue() == primes[i];
                while(done || start_val < marked_local.length){
                    if (done) {
                        done = false;
                        start_val += primes[i];
                    }
                    else {
                        marked_local[start_val] = true;
                        done = true;
                    }
                }
            }
        }

        return;
    }
}
