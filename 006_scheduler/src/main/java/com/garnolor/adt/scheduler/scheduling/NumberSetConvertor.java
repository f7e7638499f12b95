package com.garnolor.adt.scheduler.scheduling;

import com.garnolor.dqc.commons.util.StringUtil;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Converts between a textual number set and a sorted int array. parse accepts "*", single numbers
 * and inclusive ranges separated by commas, rejects values outside a given min-max range, and
 * returns ascending values without duplicates. toString works the other way, collapsing runs of
 * consecutive values into ranges, with subArray measuring each run.
 */
public class NumberSetConvertor {
    /**
     * Convert string defining multiple values to int array, for example "1-5,7" to "1,2,3,4,5,7".
     * Remove duplicities.
     * 
     * @param input
     * @return
     * @throws ParseException
     */
    public static int[] parse(String input, int min, int max) throws ParseException {
        if (input == null || input.trim().length() == 0) {
            return new int[0];
        }

        // "*" expands to every value from min to max inclusive; for example, min 0 and max 23 give
        // 24 entries.
        if (input.trim().equals("*")) {
            int out[] = new int[max-min+1];
            for (int j = min; j <= max; j++)
                out[j-min] = j;
            return out;
        }

        String result[] = StringUtil.split(input, ',');
        SortedSet<Integer> set = new TreeSet<Integer>();

        try {
            for (int i = 0; i < result.length; i++) {
                // An item that splits into one part is a single number, and one that splits into
                // two parts is an inclusive range; any other count is a syntax error. The error
                // offset i is the index of the comma-separated item, not a character position.
                String subResult[] = StringUtil.split(result[i], '-');
                if (subResult.length == 1) {
                    set.add(new Integer(subResult[0].trim()));
                } else if (subResult.length == 2) {
                    int from = Integer.parseInt(subResult[0].trim());
                    int to = Integer.parseInt(subResult[1].trim());
                    if (from > to) {
                        throw new ParseException("illegal specification: '" + input + "'", i);
                    }
                    for (int j = from; j <= to; j++) {
                        set.add(j);
                    }
                } else {
                    throw new ParseException("illegal specification: '" + input + "'", i);
                }
            }
        } catch (NumberFormatException e) {
            throw new ParseException("illegal specification: '" + input + "'", 0);
        }

        SortedSet<Integer> originalSet = set;
        // The tail and head views keep only values from min to max, so a smaller view means some
        // value was out of range. For example, "0,60" for minutes (0 to 59) gives a set of two but
        // a view of one, so it is rejected.
        set = set.tailSet(min);
        set = set.headSet(max + 1);

        if (originalSet.size() != set.size()) {
            throw new ParseException("illegal specification: '" + input + "'", 0);
        }

        int out[] = new int[set.size()];
        int currentPos = 0;
        Iterator<Integer> it = set.iterator();

        while (it.hasNext()) {
            Integer number = it.next();
            out[currentPos++] = number;
        }

        return out;
    }

    /**
     * Convert array of integers to number set definition(e.g. {1,2,3,4,7} => "1-4,7")
     * 
     * @param data
     * @return
     */
    public static String toString(int data[], int min, int max) {
        // Sorts the caller's array in place, then writes one piece per run of consecutive values:
        // a single value as it is, two values as "a,b", three or more as "a-b". For example,
        // {1,2,3,4,7} gives "1-4,7", and an empty array gives an empty string.
        Arrays.sort(data);
        StringBuffer outputBuffer = new StringBuffer();
        int high;
        for (int index = 0; index < data.length; index += high) {
            if (index > 0) {
                outputBuffer.append(",");
            }
            high = subArray(data, index);
            // Only a single run that covers the whole array from min to max gets here, and it
            // collapses to "*"; for example, 0 to 59 with min 0 and max 59.
            if (high==data.length && data[0]==min && data[data.length-1]==max) {
                // vsechny hodnoty
                return "*";
            }
            switch (high) {
                case 1:
                    outputBuffer.append(data[index]);
                    break;
                case 2:
                    outputBuffer.append(data[index]).append(",").append(data[index + high - 1]);
                    break;
                default:
                    outputBuffer.append(data[index]).append("-").append(data[index + high - 1]);
                    break;
            }
        }
        return outputBuffer.toString();
    }

    /**
     * Counts how many values, starting at index, go up by exactly one at each step; the caller
     * moves forward by this length to reach the next run.
     */
    private static int subArray(int[] dataAr, int index) {
        int length = 1;
        while (index + 1 < dataAr.length && dataAr[index + 1] - dataAr[index] == 1) {
            ++index;
            ++length;
        }
        return length;
    }
}
