package com.elritia.phoenix;

/**
 * The Google platform's app rating module, built by DCCoreGoogle.
 */
public class DCAppRateGoogle extends DCAppRate
{
}
