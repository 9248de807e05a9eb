/*
 * Share content that carries an effect identifier plus argument and texture bundles, and can be
 * written to and rebuilt from a Parcel. The superclass reads and writes its own data first, then
 * this class handles the effect id, arguments and textures in that same order. CREATOR is the
 * entry point Android uses to rebuild instances.
 */
package com.facebook.share.model;

import android.os.Parcel;
import android.os.Parcelable;

public class c_2
  extends ShareContent<c_2, ShareContent.Builder>
{
  /**
   * The typed a(...) helpers do the work, and createFromParcel and newArray simply delegate to
   * them to satisfy the raw interface.
   */
  public static final Parcelable.Creator<c_2> CREATOR = new Parcelable.Creator()
  {
    public c_2 a(Parcel parcel)
    {
      return new c_2(parcel);
    }
    
    public c_2[] a(int size)
    {
      return new c_2[size];
    }
    
    @Override
    public Object createFromParcel(Parcel parcel)
    {
      return a(parcel);
    }
    
    @Override
    public Object[] newArray(int size)
    {
      return a(size);
    }
  };
  private String effectId;
  private CameraEffectArguments arguments;
  private CameraEffectTextures textures;
  
  /**
   * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
   * every later read onto the wrong data.
   */
  c_2(Parcel parcel)
  {
    super(parcel);
    this.effectId = parcel.readString();
    this.arguments = new CameraEffectArguments.Builder().readFrom(parcel).build();
    this.textures = new CameraEffectTextures.Builder().readFrom(parcel).build();
  }
  
  public String getEffectId()
  {
    return this.effectId;
  }
  
  public CameraEffectArguments getArguments()
  {
    return this.arguments;
  }
  
  public CameraEffectTextures getTextures()
  {
    return this.textures;
  }
  
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    // The write order must mirror the constructor's read order: superclass data, then the string,
    // then the arguments, then the textures.
    super.writeToParcel(parcel, flags);
    parcel.writeString(this.effectId);
    parcel.writeParcelable(this.arguments, 0);
    parcel.writeParcelable(this.textures, 0);
  }
}
