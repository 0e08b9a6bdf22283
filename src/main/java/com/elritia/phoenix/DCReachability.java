package com.elritia.phoenix;

/**
 * Built with the other modules; nothing in the tree calls a member of it.
 */
public class DCReachability
{
}
