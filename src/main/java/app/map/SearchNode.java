/*
 * Holds one grid cell's search data: column and row narrowed to bytes, cost and estimate starting
 * at Integer.MAX_VALUE, no predecessor (-1, -1), and state 0.
 */
package app.map;

public final class SearchNode
{
  public byte column;
  public byte row;
  public int cost;
  public int estimate;
  public byte prevColumn;
  public byte prevRow;
  public byte state;

  public SearchNode(int column, int row)
  {
    this.cost = Integer.MAX_VALUE;
    this.estimate = Integer.MAX_VALUE;
    this.column = (byte)column;
    this.row = (byte)row;
    this.prevColumn = -1;
    this.prevRow = -1;
    this.state = 0;
  }
}
