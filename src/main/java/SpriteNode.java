import javax.microedition.lcdui.Graphics;

public final class SpriteNode {
   public int overrideIndex = -1;
   private Sprite left;
   private Sprite right;
   private int type;
   public int cellX;
   public int cellY;
   public boolean active = true;
   public int angle;
   public Vec2 center = new Vec2();
   private Vec2 offset = new Vec2();
   public boolean mirrored;
   public int anchor = -1;
   public int pivot;
   private int depth;

   public SpriteNode(int type, Sprite left, Sprite right) {
      this(type, left, right, -1);
   }

   public final Sprite sprite() {
      return this.left;
   }

   public SpriteNode(int type, Sprite left, Sprite right, int blend) {
      this.type = type;
      this.left = left;
      this.right = right;
      if(left != null) {
         left.image = this;
         left.blend = (byte)blend;
      }

      if(right != null) {
         right.image = this;
         right.blend = (byte)blend;
      }

   }

   public final int type() {
      return this.type;
   }

   public final void release() {
      if(this.left != null) {
         this.left.reset();
      }

      if(this.right != null) {
         this.right.reset();
      }

   }

   public final void play(int depth) {
      this.depth = depth;
      if(this.left != null) {
         this.left.startLoop(depth, -1);
      }

      if(this.right != null) {
         this.right.startLoop(depth, -1);
      }

   }

   public final int state() {
      return this.depth;
   }

   public final boolean update() {
      boolean hit = true;
      if(this.left != null) {
         hit = this.left.advance();
      }

      if(this.right != null) {
         hit = this.right.advance();
      }

      return hit;
   }

   public final void applyTransform(PerspectiveSprite view) {
      view.unprojectPointF(this.center, this.offset);
   }

   public final int[] getOutline(PerspectiveSprite view, int x, int y) {
      return this.resolveNode(view).getBounds(7, 0);
   }

   public final int relativeAngle(int viewAngle) {
      return this.overrideIndex != -1?this.overrideIndex:((viewAngle -= this.angle) < 0?viewAngle + 360:viewAngle);
   }

   private Sprite resolveNode(PerspectiveSprite view) {
      int relativeAngle = this.relativeAngle(view == null?0:view.getAngle());
      int x;
      int y;
      if(view == null) {
         x = this.getCenterX();
         y = this.getCenterY();
      } else {
         this.applyTransform(view);
         x = this.getOffsetX();
         y = this.getOffsetY();
      }

      Sprite sprite = null;
      if(this.type == 6) {
         sprite = this.left;
         if(view == null) {
            if(this.angle == 0) {
               sprite.setPosition(3, 0);
               sprite.flags = 2;
               x += 17;
            } else if(this.angle == 90) {
               sprite.setPosition(4, 0);
               sprite.flags = 4;
            } else if(this.angle == 180) {
               sprite.setPosition(3, 0);
               sprite.flags = 8;
            } else if(this.angle == 270) {
               sprite.setPosition(4, 0);
               sprite.flags = 8;
               y -= 17;
            }
         } else {
            if(!sprite.active) {
               sprite.active = true;
            }

            if(relativeAngle == 0) {
               sprite.posX = 0;
               sprite.flags = 8;
            } else if(relativeAngle == 90) {
               sprite.posX = 1;
               sprite.flags = 8;
               y -= 17;
            } else if(relativeAngle == 180) {
               sprite.posX = 2;
               sprite.flags = 8;
            } else if(relativeAngle == 270) {
               sprite.posX = 1;
               sprite.flags = 4;
            }
         }
      } else {
         if(relativeAngle == 0 && this.left != null) {
            sprite = this.left;
            sprite.flags = this.mirrored?(byte)4:(byte)8;
         } else if(relativeAngle == 90 && this.right != null) {
            sprite = this.right;
            sprite.flags = this.mirrored?(byte)2:(byte)1;
         } else if(relativeAngle == 180 && this.left != null) {
            sprite = this.left;
            sprite.flags = 2;
            if(!this.mirrored) {
               sprite.flags |= 4;
            }
         } else if(relativeAngle == 270 && this.right != null) {
            sprite = this.right;
            sprite.flags = 4;
            if(!this.mirrored) {
               sprite.flags |= 2;
            }
         }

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

   public final int getOffsetX() {
      return MathUtil.toInt(this.offset.x);
   }

   public final int getOffsetY() {
      return MathUtil.toInt(this.offset.y);
   }

   public final void paint(Graphics graphics, int x, int y, PerspectiveSprite view) {
      if(this.active) {
         Sprite sprite;
         if((sprite = this.resolveNode(view)) != null) {
            sprite.paint(graphics, x, y);
         }
      }

   }
}
