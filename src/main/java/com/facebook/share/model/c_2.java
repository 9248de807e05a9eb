package com.facebook.share.model;

import android.os.Parcel;
import android.os.Parcelable;

public class c_2
  extends ShareContent<c_2, ShareContent.Builder>
{
  /**
   * Creator used by the platform to rebuild instances. createFromParcel and newArray only delegate
   * to the typed a methods.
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
  private String a;
  private CameraEffectArguments b;
  private CameraEffectTextures c;
  
  c_2(Parcel parcel)
  {
    // Superclass state is read first, because writeToParcel writes it first.
    super(parcel);
    this.a = parcel.readString();
    this.b = new CameraEffectArguments.Builder().readFrom(parcel).build();
    this.c = new CameraEffectTextures.Builder().readFrom(parcel).build();
  }
  
  public String a()
  {
    return this.a;
  }
  
  public CameraEffectArguments b()
  {
    return this.b;
  }
  
  public CameraEffectTextures c()
  {
    return this.c;
  }
  
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    // The write order must mirror the constructor's read order: superclass data, then the string,
    // then b, then c.
    super.writeToParcel(parcel, flags);
    parcel.writeString(this.a);
    parcel.writeParcelable(this.b, 0);
    parcel.writeParcelable(this.c, 0);
  }
}
