/*
 * Produces an order-independent fingerprint of a string collection by sorting it and feeding every
 * element, after its length, into a 128-bit Murmur3 hash.
 */
package com.syrizo.activity.utils;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class HashUtils {
    public static String hash(Collection<String> collection) {
        if(CollectionUtils.isEmpty(collection)) {
            return "";
        }


        collection.stream().forEach(item -> {
            // Any null or blank element aborts with IllegalArgumentException before hashing.
            Preconditions.checkArgument(StringUtils.isNotBlank(item), "item can not be null or empty");
        });

        // Sorting makes [b, a] and [a, b] hash the same; duplicates are kept, so [a, a] differs
        // from [a].
        collection = collection.stream().sorted().collect(Collectors.toList());

        HashFunction hashFunction = Hashing.murmur3_128();
        Hasher hasher = hashFunction.newHasher();
        for(String s : collection) {
            // The length before each element keeps [ab, c] and [a, bc] apart.
            hasher.putInt(s.length()).putString(s, Charsets.UTF_8);
        }

        // Rendered as lowercase hex, 32 characters for 128 bits.
        return hasher.hash().toString();
    }
}
