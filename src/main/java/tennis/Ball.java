package tennis;

/**
 * The ball or its shadow, drawn with the image in slot sprite.
 */
public class Ball {
   public int sprite;
   public int power;
   public int posX;
   public int posY;
   public int posZ;
   public int prevX;
   public int prevY;
   public int prevZ;
   public int screenX;
   public int screenY;
   public int velX;
   public int velY;
   public int velZ;
   public boolean launched;
   public boolean bounced;

   public Ball(int sprite) {
      this.sprite = sprite;
   }
}
