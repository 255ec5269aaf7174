package com.zentefen.ToolBox;

import java.util.Random;

public class GameRandom
{
    private static final Random sRandom = new Random();

    /**
     * A random int from 0 to max, both included.
     */
    public static int getIntRandomZeroTo(int max)
    {
        return sRandom.nextInt(max + 1);
    }
}
