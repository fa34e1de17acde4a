/*
 * Declares an empty public class with no members.
 */
package zalbefen;

public class MyWebClint
{
}
