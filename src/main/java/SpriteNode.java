/*
 * Places one game object, drawn by an upright and a sideways Sprite, on screen. Its center is
 * projected through a PerspectiveSprite view, or used directly when the view is null. Its angle
 * relative to the view picks which sprite is drawn and its flags. play and update drive both
 * sprites together; paint and getOutline first resolve the sprite, which also moves it to the
 * computed position.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteNode {
   /**
    * When not -1, this replaces the angle computed in relativeAngle.
    */
   public int angleOverride = -1;
   private Sprite upright;
   private Sprite sideways;
   private int type;
   public int cellX;
   public int cellY;
   public boolean active = true;
   public int angle;
   public Vec2 center = new Vec2();
   private Vec2 screenPosition = new Vec2();
   public boolean mirrored;
   public int index = -1;
   public int pivot;
   private int animation;

   public SpriteNode(int type, Sprite upright, Sprite sideways) {
      this(type, upright, sideways, -1);
   }

   public final Sprite sprite() {
      return this.upright;
   }

   /**
    * Both sprites get this node as owner and blend cast to a byte.
    */
   public SpriteNode(int type, Sprite upright, Sprite sideways, int blend) {
      this.type = type;
      this.upright = upright;
      this.sideways = sideways;
      if(upright != null) {
         upright.owner = this;
         upright.blend = (byte)blend;
      }

      if(sideways != null) {
         sideways.owner = this;
         sideways.blend = (byte)blend;
      }

   }

   public final int type() {
      return this.type;
   }

   public final void release() {
      if(this.upright != null) {
         this.upright.release();
      }

      if(this.sideways != null) {
         this.sideways.release();
      }

   }

   public final void play(int animation) {
      this.animation = animation;
      if(this.upright != null) {
         this.upright.startLoop(animation, -1);
      }

      if(this.sideways != null) {
         this.sideways.startLoop(animation, -1);
      }

   }

   public final int animation() {
      return this.animation;
   }

   /**
    * Returns the result of the last sprite advanced: the sideways sprite's if present, otherwise
    * the upright's, and true when neither exists.
    */
   public final boolean update() {
      boolean ended = true;
      if(this.upright != null) {
         ended = this.upright.advance();
      }

      if(this.sideways != null) {
         ended = this.sideways.advance();
      }

      return ended;
   }

   public final void applyTransform(PerspectiveSprite view) {
      view.projectPointF(this.center, this.screenPosition);
   }

   public final int[] getOutline(PerspectiveSprite view, int x, int y) {
      return this.resolveSprite(view).getBounds(7, 0);
   }

   public final int relativeAngle(int viewAngle) {
      // Adds 360 once when negative, so view 90 with angle 270 gives 180; results stay within
      // 0..359 only when both inputs do.
      return this.angleOverride != -1?this.angleOverride:((viewAngle -= this.angle) < 0?viewAngle + 360:viewAngle);
   }

   /**
    * Sets the chosen sprite's flags, frame or animation, and its position. For types other than 6,
    * it returns null when the relative angle is not 0, 90, 180 or 270 or that angle's sprite is
    * missing.
    */
   private Sprite resolveSprite(PerspectiveSprite view) {
      int relativeAngle = this.relativeAngle(view == null?0:view.getAngle());
      int x;
      int y;
      if(view == null) {
         x = this.getCenterX();
         y = this.getCenterY();
      } else {
         this.applyTransform(view);
         x = this.getScreenX();
         y = this.getScreenY();
      }

      Sprite sprite = null;
      // Type 6 uses the upright sprite. Without a view, its own angle picks frame and flags, with
      // a 17-pixel shift at 0 and 270; with a view, the relative angle picks the animation.
      if(this.type == 6) {
         sprite = this.upright;
         if(view == null) {
            if(this.angle == 0) {
               sprite.setFrame(3, 0);
               sprite.flags = 2;
               x += 17;
            } else if(this.angle == 90) {
               sprite.setFrame(4, 0);
               sprite.flags = 4;
            } else if(this.angle == 180) {
               sprite.setFrame(3, 0);
               sprite.flags = 8;
            } else if(this.angle == 270) {
               sprite.setFrame(4, 0);
               sprite.flags = 8;
               y -= 17;
            }
         } else {
            if(!sprite.active) {
               sprite.active = true;
            }

            if(relativeAngle == 0) {
               sprite.animation = 0;
               sprite.flags = 8;
            } else if(relativeAngle == 90) {
               sprite.animation = 1;
               sprite.flags = 8;
               y -= 17;
            } else if(relativeAngle == 180) {
               sprite.animation = 2;
               sprite.flags = 8;
            } else if(relativeAngle == 270) {
               sprite.animation = 1;
               sprite.flags = 4;
            }
         }
      } else {
         // Upright serves 0 and 180 and sideways serves 90 and 270; mirrored picks between two
         // flags values for each angle.
         if(relativeAngle == 0 && this.upright != null) {
            sprite = this.upright;
            sprite.flags = this.mirrored?(byte)4:(byte)8;
         } else if(relativeAngle == 90 && this.sideways != null) {
            sprite = this.sideways;
            sprite.flags = this.mirrored?(byte)2:(byte)1;
         } else if(relativeAngle == 180 && this.upright != null) {
            sprite = this.upright;
            sprite.flags = 2;
            if(!this.mirrored) {
               sprite.flags |= 4;
            }
         } else if(relativeAngle == 270 && this.sideways != null) {
            sprite = this.sideways;
            sprite.flags = 4;
            if(!this.mirrored) {
               sprite.flags |= 2;
            }
         }

         // Types 0 and 1 at angle 0 or 270 shift one pixel: y + 1 at relative 0, x + 1 at 90, y -
         // 1 at 180, x - 1 at 270.
         if((this.type == 0 || this.type == 1) && (this.angle == 0 || this.angle == 270)) {
            switch(relativeAngle) {
            case 0:
               ++y;
               break;
            case 90:
               ++x;
               break;
            case 180:
               --y;
               break;
            case 270:
               --x;
            }
         }
      }

      if(sprite != null) {
         sprite.x = x;
         sprite.y = y;
      }

      return sprite;
   }

   public final int getCenterX() {
      return MathUtil.toInt(this.center.x);
   }

   public final int getCenterY() {
      return MathUtil.toInt(this.center.y);
   }

   public final int getScreenX() {
      return MathUtil.toInt(this.screenPosition.x);
   }

   public final int getScreenY() {
      return MathUtil.toInt(this.screenPosition.y);
   }

   public final void paint(Graphics graphics, int x, int y, PerspectiveSprite view) {
      // An inactive node draws nothing; x and y go to the sprite's paint after the sprite is
      // positioned.
      if(this.active) {
         Sprite sprite;
         if((sprite = this.resolveSprite(view)) != null) {
            sprite.paint(graphics, x, y);
         }
      }

   }
}
